/*
 * Names playback modes; only streaming exists.
 */
package com.galbenia.app884013;

/**
 * How audio is played: the audio screens stream it.
 */
enum PlayerType {
	STREAM
}
