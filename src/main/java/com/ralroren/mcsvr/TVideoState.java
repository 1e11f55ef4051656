package com.ralroren.mcsvr;

/** 视频状态 */
enum TVideoState {
	/**
	 * The numbers in these comments match ordinal(); reordering the constants changes them.
	 */
	videoNull,         //0-刚关闭
	videoOpening,      //1-打开当中
	videoOpened,       //2-打开完毕
	videoOpenFail,     //3-视频打开错误
	videoOpenTest,     //4-视频的认证测试当中
};
