package com.selteren.events;

import com.selteren.model.SubjectObject;

/**
 * A subject and the rectangle in pixels that it takes on the week canvas. A subject with a
 * collision shares its day with an overlapping one and keeps to a single lane.
 */
public class SubjectOnCanvas implements Comparable<SubjectOnCanvas> {

	private SubjectObject subject;
	private int x1, x2, y1, y2;
	private boolean collision = false;

	public SubjectOnCanvas(SubjectObject subject) {
		this.subject = subject;
	}

	/**
	 * Orders by top edge, i.e. by start; subjects starting together by bottom edge.
	 */
	@Override
	public int compareTo(SubjectOnCanvas another) {
		if (y1 != another.y1) {
			return (y1 < another.y1) ? -1 : 1;
		}
		return (y2 < another.y2) ? -1 : ((y2 == another.y2) ? 0 : 1);
	}

	public SubjectObject getSubject() {
		return subject;
	}

	public int getX1() {
		return x1;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getY1() {
		return y1;
	}

	public void setY1(int y1) {
		this.y1 = y1;
	}

	public int getY2() {
		return y2;
	}

	public void setY2(int y2) {
		this.y2 = y2;
	}

	public boolean isCollision() {
		return collision;
	}

	public void setCollision(boolean collision) {
		this.collision = collision;
	}
}
