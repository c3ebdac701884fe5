/*
 * Enumerates the three music playback states: stopped, playing or paused.
 */
package com.calbetro.rtc

enum class AppMusicState { STOPPED, PLAYING, PAUSED }
