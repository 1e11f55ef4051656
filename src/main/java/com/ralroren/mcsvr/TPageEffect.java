/*
 * Attaches an optional effect to a page. init picks an EffectPara from the page's effect number,
 * where only 2 gives Effect2, feeds it the page's parameter string and records success or failure
 * in state. resize forwards only after a successful init, while release and getParaString forward
 * whenever an effect exists. Effect2 binds a named video box on the same page together with an
 * output rect, a texture-space rect, weight and depth, and writes them back in getParaString.
 */
package com.ralroren.mcsvr;

public class TPageEffect{
	private EffectPara mEffectPara;
	McvPage parentPage;
	int effect = 0;
	InitState state = InitState.emInitNull;
	
	void init(McvPage page){
		parentPage = page;
		if( parentPage.effect == 2 ){
			mEffectPara = new Effect2();
		}
		// Any other effect number leaves state at emInitNull.
		if( mEffectPara == null ) return;
		if(mEffectPara.init(parentPage.eff_para)){
			state = InitState.emInitOk;
		}
		else{
			state = InitState.emInitFailed;
		}
	}
	void release(){
		if(mEffectPara!=null){
			mEffectPara.release();
		}
	}
	boolean isInitOk(){
		return state == InitState.emInitOk;
	}
	EffectPara getEffectPara(){
		return mEffectPara;
	}
	void resize(float fkx,float fky){
		if( parentPage == null ) return ;
		if( mEffectPara != null && isInitOk() ){
			mEffectPara.resize(fkx, fky);
		}

	}

	String getParaString(){
		if( mEffectPara == null ) return "";
		return mEffectPara.getParaString();
	}
	public static class EffectPara{
		boolean init(String para){
			return false;
		}
		void release(){

		}
		void resize(float fkx,float fky){
			
		}
		String getParaString(){
			return "";
		}
	}
	public class Effect2 extends EffectPara{
		McvVideoBox mVideoBox = null;
		TGtRect outrect;
		TGtRect suv;
		int texid = 0;
		int texid2 = 0;
		float weight = 0;
		float depth = 0;
		@Override
		void release() {
			// Each texture is freed only when nonzero and then reset to 0, so a second release
			// frees nothing again.
			if( texid != 0 ){
				g.getPlayer().getEglHelper().freeTexture(texid);
				texid = 0;
			}
			if( texid2 != 0 ){
				g.getPlayer().getEglHelper().freeTexture(texid2);
				texid2 = 0;
			}
		}
		@Override
		void resize(float fkx, float fky) {
			float mind = fkx < fky ? fkx : fky;
			if( outrect != null ){
				outrect.mul(fkx, fky);
			}
			// An unset or unit suv is replaced by one stretched along the larger factor, e.g. fkx
			// 2 and fky 1 give 0,0,2,1.
			if( (suv == null) || suv.is01() ){
				if( fkx > fky ){
					suv = new TGtRect(0,0,fkx/fky,1);
				}
				else{
					suv = new TGtRect(0,0,1,fky/fkx);
				}
			}
			depth *= mind;
		}
		@Override
		String getParaString() {
			String ret = "";
			if( mVideoBox != null ){
				ret = UDPHelper.putValue(ret, "videobox", mVideoBox.Name,';');
			}
			// Written under "outrange" only, although init also accepts "outrect"; suv is not
			// written.
			ret = UDPHelper.putRect(ret, "outrange", outrect,true);
			ret = UDPHelper.putFloat(ret, "weight", weight);
			ret = UDPHelper.putFloat(ret, "depth",depth);
			return ret;
		}
		@Override
		boolean init(String para) {
			String objname = UDPHelper.getValue(para,"videobox");
			McvObj obj = parentPage.FindObjByName(objname);
			if( obj == null ){
				return false;
			}
			// The named object must exist and be of type McVideoBox, otherwise init fails and
			// state becomes emInitFailed.
			if( obj.objtype.equals("McVideoBox") == false ){
				return false;
			}
			mVideoBox = (McvVideoBox)obj;
			outrect = UDPHelper.getRect(para,"outrange",true);
			if( outrect == null ){
				outrect = UDPHelper.getRect(para,"outrect",false);
			}
			suv = UDPHelper.getRect(para,"suv",false);
			if( suv == null ){
				suv = new TGtRect(0,0,1,1);
			}
			// "videoweight" is preferred; if it is missing or zero, "weight" is used.
			weight = UDPHelper.getFloat(para,"videoweight");
			if( weight == 0 ){
				weight = UDPHelper.getFloat(para,"weight");
			}
			depth = UDPHelper.getFloat(para,"depth");

			return true;
		}
	}
}
