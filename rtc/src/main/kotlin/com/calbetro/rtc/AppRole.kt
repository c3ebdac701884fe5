package com.calbetro.rtc

/** Participant role, normalized from the metadata `role` key. */
enum class AppRole { HOST, COHOST, AUDIENCE }
