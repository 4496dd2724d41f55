/*
 * A tap passes the VectorSticker itself; the loading notice carries no data at all.
 */
package org.taltanor.taltanor_android;

/**
 * Implemented by the fragment hosting the sticker grid; StickerSheetAdapter reports a tapped
 * sticker and the end of loading through it.
 */
public interface StickerSheetListener {
    void onStickerSelected(VectorSticker sticker);

    void notifyStickersLoaded();
}
