/*
 * Closed set of three direction values, so `when` expressions over it must cover all three.
 */
package com.dorvinix.live

enum class SceneSpeechDirection { LATEST, OLDER, NEWER }
