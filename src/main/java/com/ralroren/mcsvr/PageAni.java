package com.ralroren.mcsvr;

//页面效果切换
public class PageAni {
//页面切换动画方式
	public enum PageAniMode{
		/**
		 * Page transition modes; aniPageNull switches with no transition.
		 */
		aniPageNull,     //无过度动画
		aniPageRand,
		aniPageDanRuDanChu,// 淡入淡出
		aniPageLeft,//左移
		aniPageUp,//上移
		aniPageMoveLeft,//前进向左移动
		aniPageMoveRight,//前进向右移动
		aniPageMoveUp,//前进向上移动
		aniPageMoveDown,//前进向下移动
		aniPageTransFile,//特效物料

	}

}
