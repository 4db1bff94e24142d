// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.listener;

import java.util.List;

/** A thumbnail shown by ImageShowHelper was tapped: list is the list it was shown from. */
public interface OnImageClickListener {

	void OnImageClick(List<String> list, int index);
}
