package com.syvilia.licmgmt.example;

import com.google.common.eventbus.Subscribe;

/**
 * Prints each license event to the console.
 */
public class ExampleEventSubscriber {

	@Subscribe
	public void print(Object event) {
		System.out.println("Example product received license event: " + event);
	}
}
