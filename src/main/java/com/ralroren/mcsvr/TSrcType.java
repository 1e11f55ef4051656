/*
 * Kinds of content source: text, documents, image, video, web, sound and mesh.
 */
package com.ralroren.mcsvr;

public enum TSrcType{
	src_txt, 
	src_word, 
	src_ppt, 
	src_excel, 
	src_img, 
	src_video, 
	src_web, 
	src_sound,
	src_mesh
}
