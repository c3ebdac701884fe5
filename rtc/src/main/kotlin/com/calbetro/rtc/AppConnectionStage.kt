/*
 * Defines two connection stages, with CONNECTED first in declaration order.
 */
package com.calbetro.rtc

enum class AppConnectionStage {
  CONNECTED,
  FIRST_REMOTE_VIDEO_FRAME,
}
