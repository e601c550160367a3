package com.belmeno.mgpa.input

import android.view.KeyEvent

/**
 * Receives the forwarded shoulder keys (507/508); returns true when it consumed the key.
 */
interface InputEventListener {
    fun dispatchKeyEvent(keyCode: Int, event: KeyEvent): Boolean
}
