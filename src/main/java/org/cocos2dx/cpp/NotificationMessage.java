package org.cocos2dx.cpp;

import java.io.Serializable;

/**
 * One entry of NotificationService's queue, sent by the game as the intent extra
 * "com.ea.product.alpaca.message". The mark is the epoch-millisecond time at which it is due;
 * the negative ids -1, -2 and -3 are commands to the service.
 */
public class NotificationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String message;
	private long mark;

	public NotificationMessage(int id, String message, long mark) {
		this.id = id;
		this.message = message;
		this.mark = mark;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public long getMark() {
		return mark;
	}
}
