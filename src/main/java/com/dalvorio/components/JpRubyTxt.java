/*
 * Turns plain text that marks Japanese readings as base text followed by 《reading》 into a
 * SpannableStringBuilder in which each base run carries a Ruby span and the bracketed reading is
 * removed. It then scans the result backwards for （name.jpg） references and swaps each one, when
 * the path check passes, for an image span built through replaceWithImg. Images are drawn through
 * one shared MyImageGetter. MyHtml.hasRuby is shared state: it is cleared on every call and set
 * once any ruby span is made.
 */
package com.dalvorio.components;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.staticlayout.MyHtml;
import com.dalvorio.staticlayout.MyHtml.MyImageGetter;
import com.dalvorio.staticlayout.MyHtml.Ruby;
import com.dalvorio.staticlayout.MyImageSpan;

import java.io.File;

public class JpRubyTxt {

	public static CharSequence dealJpRubyTxt(CharSequence cs) {
		String str = cs.toString();
		MyHtml.hasRuby = false;
		// Text with no 《 or no 》, and no ".jpg）" either, is returned as the same object, so its
		// existing spans are kept.
		if (str.indexOf("《") == -1 || str.indexOf("》") == -1) {
	        if (str.indexOf(".jpg）")==-1) return cs;
		}
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		Ruby preRuby = null;
		boolean hasBr = false;
		int p = 0;
		while (p < str.length()) {
			// p holds the index of the previous 》, or 0 before the first match, so the search
			// starts one past it and a 《 at index 0 is never matched.
			int s = str.indexOf("《", p + 1);
			if (s == -1) break;
			int e = str.indexOf("》", s);
			if (e == -1) break;
			// Empty brackets or contents of 11 or more characters are not treated as ruby: the
			// text is copied up to and including 》, and setting p to e lets the next pass step
			// over that 》.
			if (e - s <= 1 || e - s >= 12) {
				if (p != 0) p++; //skip the preivous 》
				ssb.append(str.substring(p, e + 1));
				p = e;
				continue;
			}

			///// find the kanji start
			String rt = str.substring(s + 1, e);
			// Walks left from the character before 《 while the base stays no longer than the
			// reading and each scanned character is a CJK ideograph, never crossing p; e.g.
			// "漢字《かんじ》" at the start gives ks 0 and base "漢字", while a one-character reading
			// limits the base to one character.
			int ks = s - 1; //kanji start
			while (ks > p) { //simple check segment within p and s
				ks--;
				if (s - ks <= rt.length()){
					Character.UnicodeBlock ku = Character.UnicodeBlock.of(str.charAt(ks));
					if( ku != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
						ks++;
						break; //stop if not kanji
					}
				} else {
					ks++;
					break;
				}
			}

			//make sure the text has a line break before the first ruby
			if (!hasBr) {
				if (ssb.toString().indexOf("\n") == -1) ssb.append("\n");
				hasBr = true;
			}
			
			String rb = str.substring(ks, s);
			String addStr = "";
			// Padding applies only when the previous ruby ends at the builder's end and this base
			// starts right after the previous 》; each side adds how far its reading exceeds twice
			// its base, e.g. a 1-char base with a 4-char reading adds 2, giving one full-width
			// space, 1 gives an ASCII space, and 7 gives an ASCII space plus 7/3 = 2 full-width
			// spaces.
			if (preRuby!=null && preRuby.end==ssb.length() && p+1==ks){
				//pad between adjacent rubies whose ruby text is wider than the base text
				int add = 0;
				if (preRuby.rt.length()>(preRuby.end-preRuby.start)*2){
					add+=preRuby.rt.length()-(preRuby.end-preRuby.start)*2;
				}
				if (rt.length()>(s-ks)*2){
					add+=rt.length()-(s-ks)*2;
				}
				if (add>0){
					addStr="";
					if (add==2 || add==3) addStr="　";
					else addStr=" ";
					if (add>3){
						add=add/3;
						for (int i=0; i<add; i++){
							addStr+="　";
						}
					}
					ssb.append(addStr);
				}
			}
			if (p != 0) p++; //skip the preivous 》
			ssb.append(str, p, s);
			
			//set new Span
			int l = ssb.length();
			// The span covers only the last rb.length() characters just appended, so the padding
			// stays outside the span even though addStr is stored with the base text.
			int off = l - rb.length();
			Ruby ruby = new Ruby(rt, addStr+rb, off, l);
			ssb.setSpan(ruby, off, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			preRuby = ruby;
			
			p = e;
			MyHtml.hasRuby = true;
		}
		if (p != 0) p++;
		ssb.append(str.substring(p, str.length()));
		
		//////////// DEAl WITH IMAGE TAG ///////////
		str = ssb.toString();
		p = str.length();
		boolean hasImgTxt=false;
		while (p > 0) {
			String end = ".jpg）";
			int e = str.lastIndexOf(end, p);
			if (e==-1) break;
			int s = str.lastIndexOf("（", e);
			if (s==-1) break;
			// The substring ends at e+4, keeping ".jpg" but dropping the closing "）".
			String path = T.getFilePath(A.lastFile)+"/"+str.substring(s+1,e+4);
			//check if the whole image path is validate or not
			if (T.isFile(path)) {
				e+=4;
				//check the end
				int se = str.indexOf( "］", e);
				// When a ］ lies within 100 characters after the image text, or a ［ within 100
				// characters before it, the replaced range widens to include those brackets.
				if (se!=-1 && se-e<100) e=se;
				//check the start
				int ss = str.lastIndexOf("［", s);
				if (ss!=-1 && s-ss<100) s=ss;
				//replace the image text with the image
				replaceWithImg(ssb, path, s, e+1);
				hasImgTxt=true;
			}
			p = s;
		}
		
		if (hasImgTxt){
			// Deleting and inserting text moves the spans, so each Ruby's own start and end fields
			// are re-read from its current span position.
			Ruby[] rubys = ssb.getSpans(p, ssb.length(),Ruby.class);
			for (Ruby r:rubys){
				r.start = ssb.getSpanStart(r);
				r.end = ssb.getSpanEnd(r);
			}
		}
		/////////////////////////////////////
		
		return ssb;
		
	}
	
	/**
	 * Replaces the range start..end with U+FFFC, adding a newline before or after it only when the
	 * neighbouring character is not already one, and attaches a MyImageSpan at start; a null
	 * drawable falls back to the unknown_image resource, and any Throwable is caught so one image
	 * cannot abort the conversion.
	 */
	private static void replaceWithImg(SpannableStringBuilder ssb, String path, int start, int end) {
		try {
			ssb.delete(start, end);
			ssb.insert(start, (start>0 && ssb.charAt(start-1)!='\n'?"\n":"")+"\uFFFC"+(start<ssb.length() && ssb.charAt(start)!='\n'?"\n":""));
			Drawable d = A.getFileDrawable(new File(path), 0, 0);
			if (d==null) d = A.getContext().getResources().getDrawable(R.drawable.unknown_image);
			ssb.setSpan(new MyImageSpan(d,
					null, path, getImageGetter(), false, false), start,
					start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch ( Throwable e ) {
			A.error( e );
		}
	}

	private static MyImageGetter imageGetter = null;

	/**
	 * Created on first use and then reused for every image span.
	 */
	private static MyImageGetter getImageGetter() {
		if (imageGetter == null) {
			imageGetter = new MyImageGetter() {
				@Override
				public Drawable getDrawable(String path, boolean isInTableColumn) {
					if (T.isFile(path)) {
						try {
							Drawable d = A.getFileDrawable(new File(path), 0, 0);
							int w = d.getIntrinsicWidth();
							int maxW = A.txtView.getWidth();
							int h = d.getIntrinsicHeight();
							// Images wider than half the view are centred and clipped to its width
							// with height scaled in proportion: with a view width of 1000, a
							// 600x400 image gets bounds 200..800 by 400, and a 2000x1000 image
							// gets 0..1000 by 500; narrower images keep their natural size at the
							// left edge.
							if (w > maxW / 2) {
								int x0 = maxW>w?(maxW-w)/2:0;
								int x1 = maxW>w?(maxW-w)/2+w:maxW;
								if (w > maxW) h = h * maxW / w;
								d.setBounds(x0, 0, x1, h);
							} else {
								d.setBounds(0, 0, w, h);
							}
							return A.getDisplayDrawable( d );
						} catch (OutOfMemoryError e) {
							A.error(e);
							System.gc();
						} catch (Exception e) {
							A.error( e );
						}
					}
					return null;
				}

				@Override
				public Rect getDrawableBounds(String path, boolean isInTableColumn) {
					// Builds a new drawable on each call just to read its bounds.
					Drawable d = getDrawable(path, false);
					return d != null ? d.getBounds() : null;
				}

			};
		}
		return imageGetter;
	}

}
