/*
 * Holds one sound entry's file path as its source; the owning sound box sets isPlayEnd.
 */
package com.ralroren.mcsvr;

public class McvSoundItem extends McvItem{
	public String file = "";
	/**
	 * 0 while playing, 1 after a normal completion, 2 after a missing file or player error.
	 */
	int isPlayEnd;
	McvSoundItem(McvObj parent, int idx) {super(parent, idx);}
	
	@Override
	public String getSrcFile() {
		return file;
	}

	@Override
	public void setSrcFile(String fnn) {
		this.file = fnn;
	}

	@Override
	public TSrcType getSrcType()
	{
		return TSrcType.src_sound;
	}

}
