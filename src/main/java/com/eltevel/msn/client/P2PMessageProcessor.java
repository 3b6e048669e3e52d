/*
 * Tracks progress through a data transfer that is split into fixed-size pages, numbered from 1, of
 * myP2PDataPageSize bytes (1202 by default). Callers set the data length and page size, call init
 * to cache the piece count, then step with incP2PDataPage, reading getOffset and
 * getPieceDataLength for each piece until isDataEnd. A separate identifier is base plus a position
 * that starts at -3 and is advanced by incP2PIdentyPos.
 */
package com.eltevel.msn.client;

public class P2PMessageProcessor {
	public static final int P2P_STEP_INVITE = 1;
	public static final int P2P_STEP_DATA_PREPARE = 2;
	public static final int P2P_STEP_DATA_SENDING = 3;
	public static final int P2P_STEP_BYE_ACK = 4;

	private String CSeqID = "0";
	private int myP2PBaseid=0;
	private int myP2PIdentyPos=-3;
	private int myP2PDataPage=1;
	private int myP2PDataPageSize=1202;
	private String myP2PSessionID;
	private long myP2PDataLength;
	private int totalPieces=0;

	public String getCSeqID() {
		return CSeqID;
	}

	public int getCurrentIdentifier(){
		return myP2PBaseid+myP2PIdentyPos;
	}
	
	public int getDPTotalPieceCount() {
		// Rounds up: 2500 bytes at 1202 per page gives 2 full pages plus a 96-byte remainder, so 3
		// pieces.
		int pc=(int) (myP2PDataLength/myP2PDataPageSize);
		return myP2PDataLength%myP2PDataPageSize>0?pc+1:pc;
	}
	public long getFileLength(){
		return myP2PDataLength;
	}

	public int getMyP2PBaseid() {
		return myP2PBaseid;
	}

	public long getMyP2PDataLength() {
		return myP2PDataLength;
	}

	public int getMyP2PDataPage() {
		return myP2PDataPage;
	}

	public int getMyP2PDataPageSize() {
		return myP2PDataPageSize;
	}

	public int getMyP2PIdentyPos() {
		return myP2PIdentyPos;
	}

	public String getMyP2PSessionID() {
		return myP2PSessionID;
	}

	public int getOffset() {
		// Pages start at 1, so page 3 of 1202-byte pages starts at byte 2404.
		return myP2PDataPageSize * (myP2PDataPage - 1);
	}

	public int getPieceDataLength() {
		// Only the last page takes the remainder; for 2500 bytes, page 3 is 96 bytes long.
		int length=myP2PDataPage<totalPieces?myP2PDataPageSize:(int) (myP2PDataLength%myP2PDataPageSize);
		// An exact multiple leaves a remainder of 0, so the last page is a full page.
		length=length==0?myP2PDataPageSize:length;
		return length;
	}
	public void incP2PDataPage(){
		myP2PDataPage++;
	}
	public void incP2PIdentyPos() {
		myP2PIdentyPos++;
	}

	public void init(){
		// Must run after the length and page size are set, because totalPieces is cached here and
		// never recomputed.
		totalPieces=getDPTotalPieceCount();
	}
	public boolean isDataEnd(){
		return myP2PDataPage==totalPieces;
	}
	public void setCSeqID(String cSeqID) {
		CSeqID = cSeqID;
	}

	public void setMyP2PBaseid(int myP2PBaseid) {
		this.myP2PBaseid = myP2PBaseid;
	}

	public void setMyP2PDataLength(long myP2PDataLength) {
		this.myP2PDataLength = myP2PDataLength;
	}

	public void setMyP2PDataPage(int myP2PDataPage) {
		this.myP2PDataPage = myP2PDataPage;
	}

	public void setMyP2PDataPageSize(int myP2PDataPageSize) {
		this.myP2PDataPageSize = myP2PDataPageSize;
	}

	public void setMyP2PIdentyPos(int myP2PIdentyPos) {
		this.myP2PIdentyPos = myP2PIdentyPos;
	}

	public void setMyP2PSessionID(String myP2PSessionID) {
		this.myP2PSessionID = myP2PSessionID;
	}

}
