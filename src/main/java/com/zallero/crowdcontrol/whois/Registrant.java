/*
 * Contact plus an organization; toString nests the Contact form, as in
 * Registrant{organization='X', contact=Contact{name='Y', ...}}.
 */
package com.zallero.crowdcontrol.whois;

/**
 * The registrant of a WHOIS record: a contact with an organization.
 */
public class Registrant extends Contact {

    private String organization;

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public String toString() {
        return "Registrant{organization='" + organization + "', contact=" + super.toString() + "}";
    }
}
