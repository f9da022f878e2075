/*
 * Integer codes for measurement units, from YEAR=1 up to PASCAL_SECOND=64, plus a few codes
 * outside that run, with getString giving a short symbol for some of them. The numbering has gaps:
 * 51, 58 and 59 are not defined. Callers pass one of these constants as a plain int, so any int is
 * accepted and nothing checks that it is a defined unit.
 */
package org.obmetec.jmbus.common;

public class DLMSUnit {

	/**
	 * Codes 1 to 7 are time units. Only DAY, HOUR, MIN and SECOND have symbols in getString.
	 */
	public static final int YEAR = 1;
	public static final int MONTH = 2;
	public static final int WEEK = 3;
	public static final int DAY = 4;
	public static final int HOUR = 5;
	public static final int MIN = 6;
	public static final int SECOND = 7;
	public static final int DEGREE = 8;
	public static final int DEGREE_CELSIUS = 9;
	public static final int CURRENCY = 10;
	public static final int METRE = 11;
	public static final int METRE_PER_SECOND = 12;
	public static final int CUBIC_METRE = 13;
	public static final int CUBIC_METRE_CORRECTED = 14;
	public static final int CUBIC_METRE_PER_HOUR = 15;
	public static final int CUBIC_METRE_PER_HOUR_CORRECTED = 16;
	public static final int CUBIC_METRE_PER_DAY = 17;
	public static final int CUBIC_METRE_PER_DAY_CORRECTED = 18;

	public static final int LITRE = 19;
	public static final int KILOGRAM = 20;
	public static final int NEWTON = 21;
	public static final int NEWTONMETER = 22;
	public static final int PASCAL = 23;
	public static final int BAR = 24;
	public static final int JOULE = 25;
	public static final int JOULE_PER_HOUR = 26;
	public static final int WATT = 27;
	public static final int VOLT_AMPERE = 28;
	public static final int VAR = 29;
	public static final int WATT_HOUR = 30;
	public static final int VOLT_AMPERE_HOUR = 31;
	public static final int VAR_HOUR = 32;
	public static final int AMPERE = 33;
	public static final int COULOMB = 34;
	public static final int VOLT = 35;
	public static final int VOLT_PER_METRE = 36;
	public static final int FARAD = 37;
	public static final int OHM = 38;
	public static final int OHM_METRE = 39;
	public static final int WEBER = 40;
	public static final int TESLA = 41;
	public static final int AMPERE_PER_METRE = 42;
	public static final int HENRY = 43;
	public static final int HERTZ = 44;
	public static final int ACTIVE_ENERGY_METER_CONSTANT_OR_PULSE_VALUE = 45;
	public static final int REACTIVE_ENERGY_METER_CONSTANT_OR_PULSE_VALUE = 46;
	public static final int APPARENT_ENERGY_METER_CONSTANT_OR_PULSE_VALUE = 47;

	public static final int VOLT_SQUARED_HOURS = 48;
	public static final int AMPERE_SQUARED_HOURS = 49;
	public static final int KILOGRAM_PER_SECOND = 50;
	public static final int KELVIN = 52;
	public static final int VOLT_SQUARED_HOUR_METER_CONSTANT_OR_PULSE_VALUE = 53;
	public static final int AMPERE_SQUARED_HOUR_METER_CONSTANT_OR_PULSE_VALUE = 54;
	public static final int METER_CONSTANT_OR_PULSE_VALUE = 55;

	public static final int PERCENTAGE = 56;
	public static final int AMPERE_HOUR = 57;

	public static final int ENERGY_PER_VOLUME = 60;
	public static final int CALORIFIC_VALUE = 61;
	public static final int MOLE_PERCENT = 62;
	public static final int MASS_DENSITY = 63;
	public static final int PASCAL_SECOND = 64;

	/**
	 * These three codes sit at the top of the byte range and mark values that are not a normal
	 * unit.
	 */
	public static final int RESERVED = 253;
	public static final int OTHER_UNIT = 254;
	public static final int COUNT = 255;

	/**
	 * These are listed after the 253–255 codes but lie between 64 and 253; getString handles the
	 * first two of them.
	 */
	public static final int CUBIC_METRE_PER_SECOND = 150;
	public static final int CUBIC_METRE_PER_MINUTE = 151;
	public static final int KILOGRAM_PER_HOUR = 152;

	/**
	 * Only the units listed in the switch get a symbol. Every other code, such as YEAR, KILOGRAM
	 * or COUNT, and any undefined int, falls through to the fallback string. For example,
	 * getString(15) returns "m^3/h", while getString(20) returns the fallback.
	 */
	public static String getString(int unit) {

		switch (unit) {
		case HOUR:
			return "h";
		case MIN:
			return "min";
		case SECOND:
			return "s";
		case DEGREE_CELSIUS:
			return "°C";
		case DEGREE:
			return "°";
		case PERCENTAGE:
			return "%";
		case HERTZ:
			return "Hz";
		case LITRE:
			return "l";
		case WATT:
			return "W";
		case VOLT_AMPERE:
			return "VA";
		case VAR:
			return "VAR";
		case WATT_HOUR:
			return "Wh";
		case CUBIC_METRE:
			return "m^3";
		case VOLT:
			return "V";
		case AMPERE:
			return "A";
		case CUBIC_METRE_PER_HOUR:
			return "m^3/h";
		case DAY:
			return "d";
		case CUBIC_METRE_PER_MINUTE:
			return "m^3/m";
		case CUBIC_METRE_PER_SECOND:
			return "m^3/s";
		case METRE_PER_SECOND:
			return "m/s";
		}

		return "(unkown)";
	}

}
