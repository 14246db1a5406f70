/*
 * Holds a postal address as six separate strings and turns it into up to three lines of text. The
 * setters store values unchanged, with no trimming, so whitespace is kept. Blank checks and
 * trimming happen only in toString.
 */
package com.brilator.mdt.databeans;

public class AddressBean {

    private String placeName;

    private String street1;

    private String street2;

    private String city;

    private String state;

    private String zip;

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(final String placeName) {
        this.placeName = placeName;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(final String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(final String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(final String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {

        // Each part is skipped when it is null or empty after trimming. Lines are joined with the
        // platform line.separator property, and the last line has no separator after it. Example:
        // placeName " Airport ", street1 "1 Main St", street2 "", city "Springfield", state "IL",
        // zip "62701" gives "Airport", then "1 Main St", then "Springfield, IL 62701".
        final StringBuilder sb = new StringBuilder();

        if (placeName != null && !"".equals(placeName.trim())) {
            sb.append(placeName.trim());
            sb.append(System.getProperty("line.separator"));
        }

        if (street1 != null && !"".equals(street1.trim())) {
            sb.append(street1.trim());

            // street2 is printed only inside the street1 branch, so when street1 is blank, street2
            // is dropped even if it is set.
            if (street2 != null && !"".equals(street2.trim())) {
                sb.append(", ");
                sb.append(street2.trim());

            }

            sb.append(System.getProperty("line.separator"));
        }

        if (city != null && !"".equals(city.trim())) {
            sb.append(city.trim());
            // State and zip are printed only when city is present; a blank city drops both. A zip
            // with no state follows the city after one space, as in "Springfield 62701".
            if (state != null && !"".equals(state.trim())) {
                sb.append(", ");
                sb.append(state.trim());
            }
            if (zip != null && !"".equals(zip.trim())) {
                sb.append(" ");
                sb.append(zip.trim());
            }
        }

        // When every part is null or blank the result is the empty string.
        return sb.toString();

    }

}
