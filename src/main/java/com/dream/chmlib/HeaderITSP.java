package com.dream.chmlib;

public class HeaderITSP {
	public static final byte[] TAG = "ITSP".getBytes();

	public int versionNumber;
	public int headLength;
	public int unknow_a;
	/**
	 * the length of each directory chunk
	 */
	public int dirChunkSize;

	public int densityOfQuickRef;
	public int deepsOfIndexTree;
	public int chunkNumberRootIndex;
	public int chunkNumberFirstPMGL;
	public int chunkNumberLastPMGL;
	public int unknow_0;
	public int chunkNumberOfDirectory;
	public int windowsLanguageId;
	public byte[] GUID;
	public int length;
	public int unknow_1;
	public int unknow_2;
	public int unknow_3;
	public long endOffset;

	/**
	 * Reads 84 bytes: a 4-byte tag, 12 DWORDs, a 16-byte GUID and 4 DWORDs.
	 */
	public HeaderITSP(ByteBuffer bf) {
		ChmUtil.assertEqual(TAG, bf.readBytes(TAG.length));

		this.versionNumber = bf.readDWORD();
		this.headLength = bf.readDWORD();
		this.unknow_a = bf.readDWORD();

		this.dirChunkSize = bf.readDWORD();// the length of each directory chunk
		this.densityOfQuickRef = bf.readDWORD();
		this.deepsOfIndexTree = bf.readDWORD();//depth of the index tree
		this.chunkNumberRootIndex = bf.readDWORD();//chunk number of the root index chunk (-1 when no index chunks exist)
		this.chunkNumberFirstPMGL = bf.readDWORD();//chunk number of the first PMGL (listing) chunk
		this.chunkNumberLastPMGL = bf.readDWORD();//chunk number of the last PMGL (listing) chunk
		this.unknow_0 = bf.readDWORD();
		this.chunkNumberOfDirectory = bf.readDWORD();// number of directory chunks (total)
		this.windowsLanguageId = bf.readDWORD();// language ID of the file
		this.GUID = bf.readBytes(16);
		this.length = bf.readDWORD();
		this.unknow_1 = bf.readDWORD();
		this.unknow_2 = bf.readDWORD();
		this.unknow_3 = bf.readDWORD();
		
		// Absolute position right after these fields; headLength is not used to skip further.
		this.endOffset = bf.getAbsoluteOffset();
	}

	/**
	 * With no index chunks (-1), lookups start at the first listing chunk.
	 */
	public int getRootChunkNum() {
		return chunkNumberRootIndex != -1 ? chunkNumberRootIndex : chunkNumberFirstPMGL;
	}
}
