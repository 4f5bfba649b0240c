package com.belvafen.circle.view;

import com.belvafen.circle.app.db.ItemDetail;

/**
 * Shared sticker state of the picker. stickerReference maps a content row id (UID, 0 to 999) to its
 * item; StickerView refills it on every init. data[0] holds the recently used stickers as UIDs,
 * newest first; it starts empty (not null) because the recents grid reads its length and
 * StickerView walks it when adding a sticker.
 */
public class Sticker {

	public static ItemDetail[] stickerReference = new ItemDetail[1000];

	public static long[][] data = { new long[0] };
}
