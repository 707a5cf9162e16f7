/*
 * Callbacks through which a WeatherFetcher reports each fetch's outcome, called only when a
 * delegate is set.
 */
package com.ralvoza.visitorsapp.util;

public interface WeatherFetcherDelegate {
	/**
	 * Called after the temperature and timestamp are set from the parsed XML.
	 */
	public void weatherFetcherDidSucceed(WeatherFetcher fetcher);
	/**
	 * Called on a malformed URL, a connection failure or any parse exception.
	 */
	public void weatherFetcherDidFail(WeatherFetcher fetcher);
}
