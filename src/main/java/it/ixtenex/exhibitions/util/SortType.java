/*
 * The two orderings a caller can request: by date or by province.
 */
package it.ixtenex.exhibitions.util;

public enum SortType {
	BY_DATE, BY_PROVINCE;
}
