package com.velvilor.aaamtdictate;

/** Holds a row's views for Downloadlist's adapter. */
public class List_adapter {

	/**
	 * Declares no fields, so a holder keeps no views.
	 */
	static class ViewHolder {
	}
}
