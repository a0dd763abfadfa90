/*
 * Three gender constants, with UNKNOWN first at ordinal 0.
 */
package unnamed;

public enum Gender {
	UNKNOWN,
	MALE,
	FEMALE	
}
