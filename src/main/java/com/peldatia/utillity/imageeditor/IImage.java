package com.peldatia.utillity.imageeditor;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
