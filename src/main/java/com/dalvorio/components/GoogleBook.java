/*
 * Bends a flat grid mesh of a page into a curled shape as a turn progresses, and keeps its
 * positions, texture coordinates and, for an attached shadow mesh, alpha values in native-order
 * direct float buffers ready for drawing. generate builds the rest grid and must run before any
 * update. start fixes the turn direction from the touch point, then updatePos or the animation
 * methods feed a progress value to one of two curve builders, after which u coordinates are
 * recomputed from arc length and the buffers are rewritten. reset restores the flat rest state,
 * and the curve-shape parameters are static, so every instance shares them.
 */
package com.dalvorio.components;

import android.graphics.PointF;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GoogleBook {
    public static final boolean useSeekBar = true;
	/**
	 * Values of mDir; reset sets it to 0, which the curve builders treat like RIGHT because they
	 * only test for LEFT.
	 */
	final static int RIGHT = 1, LEFT = 2;
	GoogleBook mShadow;
    FloatBuffer mFBPosition, mFBTexcoord, mFBShadow;
	short[] mIndices;
	ShortBuffer mSBIndices;
	/**
	 * Rest-state arrays from generate and their deformed copies; updates read the rest arrays and
	 * write only the Out arrays, so each update starts from the flat grid.
	 */
	float[] mPositions, mOutPositions, mTexcoords, mOutTexcoords, mShadowColor, mOutShadowColor;
	/**
	 * mT is the accumulated negated drag distance; only a clamped copy of it is used, in [-1,0]
	 * for LEFT or [0,1] for RIGHT. mTx and mTz are set on a shadow mesh by the page it is attached
	 * to.
	 */
	float mWidth, mT, mDownX, mTx, mTz, mScreenWidth;
	int mDir;
	/**
	 * Scratch points overwritten for each vertex by updatePosSimple; their y component holds z.
	 */
	PointF P0 = new PointF(), P1 = new PointF(), Q0 = new PointF(), Q1 = new PointF();
	PointF P0Q = new PointF(), QP1 = new PointF();
	PointF Bezier = new PointF(), Q = new PointF();
	float mScreenWidthGL;
	final float mFOV;
	/**
	 * Cumulative arc length of the deformed first row at each column; index 0 stays 0.
	 */
	double[] mLength;

	GoogleBook(float screenWidthGL, float fov) {
		mScreenWidthGL = screenWidthGL;
		mFOV = fov;
	}
	
	/**
	 * Builds a (qx+1) by (qy+1) vertex grid in row-major order with z = 0, u = i/qx and v = 1 -
	 * j/qy, centred in y. A root mesh spans -mWidth/2 to mWidth/2 in x, otherwise it starts at
	 * depth*dx. Only a root mesh gets shadow alpha, falling linearly from 0.3 at column 0 to 0 at
	 * column qx; qx = 3 gives 0.3, 0.2, 0.1, 0. Indices are cast to short, so the grid must have
	 * at most 32768 vertices.
	 */
	void generate(int qx, int qy, float dx, float dy, float depth, boolean root) {
		mWidth = (qx) * dx;
        mLength = new double[qx+1];
		float x1 = depth * dx;
		if (root)
			x1 = -mWidth/2;
		float y1 = (-qy / 2.0f) * dy;
		float tx = 1.0f / qx;
		float ty = 1.0f / qy;
		float x, y;

		mPositions = new float[3 * (qx + 1) * (qy + 1)];
		mOutPositions = new float[mPositions.length];
		mTexcoords = new float[2 * (qx + 1) * (qy + 1)];
		mOutTexcoords = new float[mTexcoords.length];
		if (root) {
			mShadowColor = new float[4 * (qx + 1) * (qy + 1)];
			mOutShadowColor = new float[mShadowColor.length];
		}
		
		float vMax = 0.3f, vMin = 0.0f;
		float dashW = (vMax-vMin) / qx;  
		
		for (int j = 0; j <= qy; j++) {
			for (int i = 0; i <= qx; i++) {
				x = i * dx + x1;
				y = j * dy + y1;
				mPositions[(j * (qx + 1) + i) * 3] = x;
				mPositions[(j * (qx + 1) + i) * 3 + 1] = y;
				mTexcoords[(j * (qx + 1) + i) * 2] = i * tx;
				mTexcoords[(j * (qx + 1) + i) * 2 + 1] = 1.0f - j * ty;
				if (root) {
					mShadowColor[(j * (qx + 1) + i) * 4 + 3] = vMax - i * dashW;
					mOutShadowColor[(j * (qx + 1) + i) * 4 + 3] = mShadowColor[(j * (qx + 1) + i) * 4 + 3];
				}
			}
		}
		// Two triangles per cell, six indices each, built from the cell's four corners with the
		// same winding.
		short[] indices = new short[qx * qy * 6];
		int aIndex = 0;
		for (int j = 0; j < qy; j++) {
			for (int i = 0; i < qx; i++) {
				//ul clockwise
				indices[aIndex++] = (short) (j * (qx + 1) + i);
				indices[aIndex++] = (short) (j * (qx + 1) + i + 1);
				indices[aIndex++] = (short) ((j + 1) * (qx + 1) + i);
				indices[aIndex++] = (short) (j * (qx + 1) + i + 1);
				indices[aIndex++] = (short) ((j + 1) * (qx + 1) + i + 1);
				indices[aIndex++] = (short) ((j + 1) * (qx + 1) + i);
			}
		}
		mIndices = indices;
		System.arraycopy(mPositions, 0, mOutPositions, 0, mOutPositions.length);
		System.arraycopy(mTexcoords, 0, mOutTexcoords, 0, mOutTexcoords.length);

		// Position and texcoord buffers are filled by reset at the end; only indices and shadow
		// alpha are written here.
		ByteBuffer vbb = ByteBuffer.allocateDirect(mPositions.length * 4); 
		vbb.order(ByteOrder.nativeOrder());
		mFBPosition = vbb.asFloatBuffer();
		((Buffer) mFBPosition).position(0);

		
		ByteBuffer tbb = ByteBuffer.allocateDirect(mTexcoords.length * 4); 
		tbb.order(ByteOrder.nativeOrder());
		mFBTexcoord = tbb.asFloatBuffer();
		((Buffer) mFBTexcoord).position(0);
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(mIndices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mSBIndices = ibb.asShortBuffer();
		mSBIndices.put(mIndices);
		((Buffer) mSBIndices).position(0);

		if (root) {
			ByteBuffer sbb = ByteBuffer.allocateDirect(mShadowColor.length * 4); 
			sbb.order(ByteOrder.nativeOrder());
			mFBShadow = sbb.asFloatBuffer();
			mFBShadow.put(mShadowColor);
			((Buffer) mFBShadow).position(0);
		}

		reset();
	}

	/**
	 * A touch in the left half of the screen makes a LEFT turn, anything else a RIGHT turn;
	 * progress restarts at 0.
	 */
	void start(float x1, float screenWidth, boolean googleMode) {
		mT = 0;
		mDownX = x1;
		mScreenWidth = screenWidth;
		if (mDownX < mScreenWidth / 2) {
			mDir = LEFT;
		} else {
			mDir = RIGHT;
		}
	}

	void updatePos(float delX, boolean googleMode) {
		// Subtracting the delta makes a leftward drag (negative delX) raise t toward the RIGHT
		// range and a rightward drag lower it toward the LEFT range.
		mT -= delX;
		updatePosBezier(mT, googleMode);
	}
	
	/**
	 * Order matters: u coordinates are derived from the freshly deformed positions before both
	 * buffers are uploaded. The curl path always runs with its dual-page flag set.
	 */
	private void updatePosBezier(float t, boolean googleMode) {
        if (googleMode)
            updatePosComplex(t, true);
        else
            updatePosSimple(t);

        updateTexcoords();
        setBuffer(mFBPosition, mOutPositions);
        setBuffer(mFBTexcoord, mOutTexcoords);

		if (mShadow != null)
			updateShadow(t,googleMode);
	}

    /**
     * Sets each vertex's u to the fraction of x-z arc length from the first column to its own,
     * measured along the first row; this holds for every row because both curve builders give a
     * column the same x and z. A flat row at x = 0, 1, 2 gives lengths 0, 1, 2 and u = 0, 0.5, 1.
     * v is left as copied.
     */
    private void updateTexcoords() {
        //unwrap_texture_uv
        double len = 0;
        int vcount = mPositions.length/3, divid = mLength.length;

        for (int i=1; i<mLength.length; i++) {
            float x1 = mOutPositions[i*3], x0=mOutPositions[(i-1)*3];
            float y1 = mOutPositions[i*3+2], y0 = mOutPositions[(i-1)*3+2];
            double diff = Math.sqrt((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0));
            len+=diff;
            mLength[i] = len;
        }

        len = mLength[mLength.length-1];
        for (int i = 0; i < vcount; i++) {
            // Vertices are row-major with mLength.length per row, so the remainder is the column.
            int j = i % divid;
            double curLen = mLength[j];
            mOutTexcoords[i*2] = (float) (curLen / len);
        }
    }
	
	/**
	 * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
	 */
	private float smooth(float x){
		return x*x*(3-2*x);
	}
	
	/**
	 * Bends the page from the fixed left edge P0 to a free edge P1 that moves from x = mWidth/2 to
	 * -mWidth/2 as m goes from 0 to 1, with the middle control point blended between Q0 and Q1 by
	 * each vertex's normalized x; only x and z are written. For LEFT, t = 0 gives m = 1 and t = -1
	 * gives m = 0; for RIGHT, m = 1.2t reaches 1.2, carrying the edge to -0.7 mWidth.
	 */
	private void updatePosSimple(float t) {
		// 2 lines
		float m;
		if (mDir == LEFT) {
			t = clamp(t, -1f, 0f );
			m = smooth(1+t);
		} else {
			t = clamp(t, 0f, 1f);
			m = t * 1.2f;
		}

		int vcount = mPositions.length / 3;
		P0.set(-mWidth / 2, 0);
		double _tx = mWidth / 2 + (-mWidth / 2 - mWidth / 2) * m;
		P1.set((float) _tx, 0.1f * m);
        mPreP1 = _tx;

        double I = -mWidth / 4;
		double J = -mWidth * 1.5f;
		double Q0z = Math.sqrt(m) * mWidth * 1.2f;
        double Q1z = mWidth / 2;
		Q0.set(Q0XSrc + (Q0XTgt - Q0XSrc) * m, (float) (Q0z));

		double ddd = 2*m;
		double QJz;
		// Below m = 0.5 the z of Q1 dips from 0 to Q1ZSrc and back: m = 0.125 gives ddd = 0.5 and
		// QJz = Q1ZSrc, and it nears 0 again as m nears 0.5.
		if (m < 0.5) {
			ddd = Math.sqrt(ddd);
			QJz = (ddd-0.5) * (ddd-0.5) - 0.25;
			QJz *= (Q1ZSrc / (-0.25));
		}
		else {
			double max = (0.25 - Q1ZSrc) / (0.05 + Q1ZSrc);
			QJz = (ddd-0.5) * (ddd-0.5) - max;
			QJz *= (Q1ZSrc / (max));
		}
		Q1.set((float) (Q1XSrc + (Q1z - Q1XSrc) * m), (float) (QJz));
		// Q1 may not pass the free edge in x, and after m = 0.5 not in z either.
		if (Q1.x > P1.x) Q1.x = P1.x;
		if (m > 0.5 && Q1.y > P1.y) Q1.y = P1.y;

		for (int i = 0; i < vcount; i++) {
			float szx = mPositions[i * 3];
			// nx runs from 0 at the left edge to 1 at the right edge and is the curve parameter
			// for the de Casteljau steps that follow.
			float nx = (mWidth / 2 + szx) / mWidth;
			Q.set(Q0.x + (Q1.x - Q0.x) * nx, Q0.y + (Q1.y - Q0.y) * nx);
			P0Q.set(P0.x + (Q.x - P0.x) * nx, P0.y + (Q.y - P0.y) * nx);
			QP1.set(Q.x + (P1.x - Q.x) * nx, Q.y + (P1.y - Q.y) * nx);
			Bezier.set(P0Q.x + (QP1.x - P0Q.x) * nx, P0Q.y + (QP1.y - P0Q.y) * nx);
			mOutPositions[i * 3] = Bezier.x;
			mOutPositions[i * 3 + 2] = Bezier.y;
		}
	}

	/**
	 * Rotates a control point's (X, Z) about the origin by vx clamped to [0, pi], then clamps the
	 * new Z into [0, width]; X = 0.25, Z = 0 turned by pi/2 gives X near 0 and Z = 0.25, or width
	 * if smaller.
	 */
	private void rotatePoint(float[] controls, int cIndex, float vx, float width) {
		vx = clamp(vx, 0f, (float) Math.PI);
		float sin = (float) Math.sin(vx);
		float cos = (float) Math.cos(vx);
		float X = controls[cIndex * 3], Z = controls[cIndex * 3 + 2];
		float rX = X * cos - Z * sin;
		float rZ = Z * cos + X * sin;
		rZ = clamp(rZ, 0, width);
		controls[cIndex * 3] = rX;
		controls[cIndex * 3 + 2] = rZ;
	}

	private void fitPointZ(float[] controls,int cIndex) {
		float X = controls[cIndex * 3], Z = controls[cIndex * 3 + 2];
		float dist = (float) ((X > 0 ? 1 - X : X + 1) / Math.tan(mFOV / 2 * Math.PI / 180));
		controls[cIndex * 3 + 2] = Math.min(Z, dist);
	}

	private void fitPointZ2(float[] controls,int cIndex) {
		float X = controls[cIndex * 3], Z = controls[cIndex * 3 + 2];
		if (X==0 || X==1 || Z==0) return;
		float fov = (float) Math.tan(mFOV / 2 * Math.PI / 180);
		float bili = Math.abs(Z / X);
		float maxX = 1/(bili * fov + 1);
		float maxZ = Math.abs(X * bili);
		Log.d("GoogleBook","x: " + X + ", z: " + Z + ", maxX: " + maxX);
		controls[cIndex * 3] = Math.min(X, maxX);
		if (X>0)
			controls[cIndex * 3] = Math.min(X, maxX);
		else
			controls[cIndex * 3] = Math.max(X, -maxX);
		controls[cIndex * 3+2] = Math.min(Z, maxZ);
	}
	
	/**
	 * Writes the rest grid into both the Out arrays and the buffers, and writes the attached
	 * shadow's buffer from its Out alpha array as it stands; mDir stays 0 until start runs again.
	 */
	void reset() {
		System.arraycopy(mPositions, 0, mOutPositions, 0, mOutPositions.length);
		System.arraycopy(mTexcoords, 0, mOutTexcoords, 0, mOutTexcoords.length);

		setBuffer(mFBPosition, mPositions);
		setBuffer(mFBTexcoord, mTexcoords);
		if (mShadow != null) {
			setBuffer(mShadow.mFBShadow, mShadow.mOutShadowColor);
		}
		mT = 0;
		mDir = 0;
        mPreP1 = mWidth/2;
	}

	/**
	 * Moves last toward current by factor of the gap: last 10, current 20, factor 0.25 gives 12.5;
	 * factor 0 keeps last and 1 returns current.
	 */
	public static double lowPassFilter(double last, double current, double factor) {
		return last + factor * (current - last);
	}

	/**
	 * Writes src from position 0 and rewinds so readers see it from the start; the buffer must
	 * hold at least src.length floats or put throws BufferOverflowException.
	 */
	void setBuffer(FloatBuffer fb, float[] src) {
		((Buffer) fb).position(0);
		for (int i = 0; i < src.length; i++) {
			fb.put(src[i]);
		}
		((Buffer) fb).position(0);
	}

	public static float clamp(float number, float x, float y) {
		float result = number;
		if (number<x) result = x;
		else if (number>y) result = y;
		return result;
	}

	// bezier
	private float[] bezierN(float[] controls, final float t) {
		int p_count = controls.length / 3 - 1;
		float[] pos = { 0, 0, 0 };
		for (int i = 0; i <= p_count; i++) {
			// Bernstein weight C(n,i)(1-t)^(n-i)t^i; five control points (n = 4) at t = 0.5 give
			// weights 1, 4, 6, 4, 1 over 16.
			float b = (float) (arrage(p_count, i) * Math.pow(1 - t, p_count - i) * Math.pow(t, i));
			pos[0] += controls[i * 3] * b;
			pos[1] += controls[i * 3 + 1] * b;
			pos[2] += controls[i * 3 + 2] * b;
		}
		return pos;
	}

	/**
	 * Binomial coefficient n!/((n-m)!m!) from int factorials, exact only while n! fits in an int,
	 * that is n up to 12.
	 */
	private int arrage(int n, int m) {
		int child = factorial(n);
		int dad = factorial(n - m) * factorial(m);
		return child / dad;
	}

	private int factorial(int n) {
		int r = 1;
		while (n > 1) {
			int i = n - 1;
			r *= n;
			n = i;
		}
		return r;
	}

    /**
     * The attached mesh needs shadow arrays, which generate creates only when root is set.
     */
    void attachShadow(GoogleBook shadow) {
		mShadow = shadow;
	}
	
	/**
	 * Places the shadow at the page's last vertex (last row, last column): the screen-width terms
	 * cancel, so mTx = ox + half the shadow's width, and mTz takes that vertex's z.
	 */
	private void updateShadow(float t, boolean googleMode) {
		// the last vertice (Share edge with shadow)
		int vcount = mOutPositions.length / 3;
		float ox = mOutPositions[(vcount - 1) * 3];
		float oy = mOutPositions[(vcount - 1) * 3 + 2];
		float tx = (mScreenWidthGL / 2 - ox);
		mShadow.mTx = mShadow.mWidth / 2 + mScreenWidthGL/ 2 - tx;
		mShadow.mTz = oy;

		if (googleMode) {
            float m;
            if (mDir == LEFT) {
                m = -clamp(t, -1f, 0f);
            } else {
                m = clamp(t, 0f, 1f);
            }
            // Alpha scale br is 1 up to m = 0.6, rises linearly to 2.5 at m = 0.8, falls to 0 at m
            // = 1 and stays 0 beyond; m = 0.7 gives 1.75, m = 0.9 gives 1.25. At exactly 0.8
            // neither open range matches, so br stays 1.
            float max = 2.5f, min = 0.6f, middle = 0.8f,dr = 1f,br = 1f;

			float r = 0;
            if (m>min && m<middle) {
                r = (m-min)/(middle-min);
                br = 1f + (max-1f)*r;
            } else if (m>middle && m<dr) {
                r = (m-middle)/(dr-middle);
                br = max + (0-max)*r;
            } else if (m>=dr) {
                br = 0;
            }

            int SCount = mShadow.mPositions.length / 3;
            // Scaling always starts from the rest alpha, so repeated updates don't compound.
            for (int i = 0; i < SCount; i++) {
                mShadow.mOutShadowColor[i * 4 + 3] = mShadow.mShadowColor[i * 4 + 3]*br;
            }
            setBuffer(mShadow.mFBShadow, mShadow.mOutShadowColor);
        }
	}

	//for animated turn page
	private float mFromT,mToT;
	/**
	 * Only records the range; the direction still comes from the last start call.
	 */
	void startPageTurnAnimation(float begin, float end) {
		mFromT = begin;
		mToT = end;
	}
	
	void updatePageTurnAnimation(float t, boolean googleMode) {
		// Maps animation time linearly into progress without touching mT: from 0.3 to 1 at t = 0.5
		// gives 0.65.
		float tt = mFromT + (mToT - mFromT) * t;
		updatePosBezier(tt, googleMode);
	}

	/**
	 * Curve-shape parameters for updatePosSimple; static, so a setter called on any instance
	 * changes them for all.
	 */
	static float Q0XSrc = -0.39375f;
	static float Q0XTgt = -1.5f;
	static float Q1XSrc = -0.45f;
	static float Q1ZSrc = -0.02f;

	/**
	 * Each setter maps an int, read as a percentage, linearly onto its parameter:
	 * setLeftStartX(100) gives 0, setLeftStartX(0) gives -0.5, setRightStartZ(46) gives -0.02.
	 */
	float setLeftStartX(int end) {
		Q0XSrc = (end/100.0f - 1f) * 0.5f;
		return Q0XSrc;
	}
	
	float setLeftEndX(int end) {
		Q0XTgt = (end/100.0f - 1.5f) * 1.0f;
		return Q0XTgt;
	}
	
	float setRightStartX(int end) {
		Q1XSrc = (end/100.0f - 0.5f) * 1.0f;
		return Q1XSrc;
	}
	
	float setRightStartZ(int end) {
		Q1ZSrc = (end/100.0f - 0.5f) * 0.5f;
		return Q1ZSrc;
	}

	private double mPreP1;
	/**
	 * Curls the page with a degree-4 Bezier in a unit-width space: five control points start along
	 * x, points 1 to 4 are rotated up by growing multiples of theta, and each vertex's normalized
	 * x picks its point on the curve. m is progress from 0 to 1 in either direction.
	 */
	private void updatePosComplex(float t,boolean dualPageMode) {
		int vcount = mPositions.length / 3;
		float m,max;
		if (mDir == LEFT) {
			t = clamp(t, -1f, 0f);
			m = -t;
		} else {
			t = clamp(t, 0f, 1f);
			m = t;
		}
		float eY = 0.35f;
		// eY grows with m until m = 0.8, so point 3 moves from x = 0.72 at m = 0 to 1.0.
		eY *= Math.min(1f, 0.2f + m);
		float[] controls = { 0,0,0, 0.25f,0,0, 0.4f,0,0, 0.65f + eY,0,0, 1,0,0 };
		float _m = mWidth;
		int pCount = controls.length / 3;
		float theta = (float) (m * Math.PI / 2);
		max = (float) 0.3 * mWidth;
		if (dualPageMode) {
			theta *= 2;
			max /= 2;
		}
		rotatePoint(controls, 1, theta*2.4f, max);
		rotatePoint(controls, 2, theta*1.8f, max);
		// The z limits of points 3 and 4 grow as 1.6m and 1.3m; past the midpoint point 3's
		// shrinks again with 1-m, and all are capped by max.
		if (m<0.5) {
			rotatePoint(controls, 3, theta * 1.5f, Math.min(m * 1.6f, max));
			rotatePoint(controls, 4, theta *1.0f, Math.min(m * 1.3f, max));
		}
		else {
			rotatePoint(controls, 3, theta * 1.5f, Math.min((1-m) * 1.6f, max));
			rotatePoint(controls, 4, theta *1.0f, max);
		}
		// mirror the control points for a left-side turn
		if (mDir == LEFT) {
			for (int i = 0; i < controls.length / 3; i ++) {
				controls[i * 3] = -controls[i * 3];
			}
		}

		for (int i = 0; i < vcount; i++) {
			float _x = mPositions[i * 3] + _m / 2; //0->_m
			float _y = mPositions[i * 3 + 1];
			for (int j = 0; j < pCount; j++) {
				// Giving every control point the vertex's y makes the output y equal to it, since
				// the Bernstein weights sum to 1.
				controls[j * 3 + 1] = _y;
			}
			float[] pos = bezierN(controls, _x / _m);
			// Maps unit-space x back to mesh units: dual-page scales by half the width, otherwise
			// [0,1] is shifted to [-mWidth/2, mWidth/2].
			if (dualPageMode) pos[0] *= _m / 2;
			else pos[0] = (pos[0] - 0.5f) * _m;
			System.arraycopy(pos, 0, mOutPositions, i * 3, 3);
		}
	}
}
