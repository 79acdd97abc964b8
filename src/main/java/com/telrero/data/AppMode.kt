/*
 * Lists the three modes the app can be in.
 */
package com.telrero.data

enum class AppMode { NORMAL, FOCUS, OUTDOOR }
