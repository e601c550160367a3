/*
 * Maps integer codes to callback kinds; fromCode returns JAVA for any unmatched code, such as 5.
 */
package com.belmeno.mgpa.input

/**
 * Type of input callback
 */
enum class CallbackType(val code: Int) {
    JAVA(0),
    CPP(1);

    companion object {
        fun fromCode(code: Int): CallbackType {
            return values().find { it.code == code } ?: JAVA
        }
    }
}
