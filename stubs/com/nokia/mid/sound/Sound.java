package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, a device API that no registry serves. It lets the game run
 * off the phone and plays nothing. Only the members the game calls are here.
 */
public class Sound {

	public Sound(int iFreq, long lDuration) {
	}

	public void setGain(int iGain) {
	}

	public void init(int iFreq, long lDuration) {
	}

	/**
	 * Silent here, while on a Nokia phone this plays the tone.
	 */
	public void play(int iLoop) {
	}
}
