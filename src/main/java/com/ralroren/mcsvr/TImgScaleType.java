/*
 * Image scaling modes, from none through centering, fitting, cropping and tiling.
 */
package com.ralroren.mcsvr;

enum TImgScaleType{
    emScaleNull   ,
    emScaleCenter   ,
    emScaleCenterX   ,
    emScaleCenterY    ,
    emScaleFitAuto    ,
    emScaleFitXY   ,
    emScaleCrop    ,
    emScaleTile  ,
    emScaleTileH
}
