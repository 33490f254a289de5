/*
 * Mutable WHOIS contact bean in which every property has a plain getter and setter and starts null
 * until set. Registrant extends it, and its toString reuses this one.
 */
package com.zallero.crowdcontrol.whois;

/**
 * A contact of a WHOIS record, filled by the Digester rules in WhoisQuery through these setters.
 */
public class Contact {

    private String name;

    private String postalCode;

    private String state;

    private String city;

    private String street1;

    private String country;

    private String email;

    /**
     * The only field that toString leaves out.
     */
    private String rawText;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    @Override
    public String toString() {
        // Example: Contact{name='X', postalCode='null', ...}. Unset fields print as the word null
        // inside the quotes.
        return "Contact{" +
                "name='" + name + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", street1='" + street1 + '\'' +
                ", country='" + country + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
