/*
 * Names the only player kind, STREAM.
 */
package com.pelverel.greendaylagu;

/**
 * How audio is played: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
