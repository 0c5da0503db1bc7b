/*
 * Holds two Bazi results, bazi and today, each only a list of strings, plus a double score, all
 * reached through plain accessors.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class BaziBean extends BaseBean {
	private Bazi bazi;
	private Bazi today;

	private double score;

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public Bazi getBazi() {
		return bazi;
	}

	public void setBazi(Bazi bazi) {
		this.bazi = bazi;
	}

	public Bazi getToday() {
		return today;
	}

	public void setToday(Bazi today) {
		this.today = today;
	}

	/**
	 * Non-static inner class, so code that creates one with new needs an enclosing BaziBean
	 * instance.
	 */
	public class Bazi {
		ArrayList<String> stringResult;

		public ArrayList<String> getStringResult() {
			return stringResult;
		}

		public void setStringResult(ArrayList<String> stringResult) {
			this.stringResult = stringResult;
		}

	}

}
