/*
 * An immutable pair of license start and expiration times, read from the JSON part of a decrypted
 * license. Either time may be null.
 */
package com.dorsadex.utils.product;

import java.time.Clock;
import java.time.OffsetDateTime;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProductLicenseDetails {

    private final OffsetDateTime expirationDate;
    private final OffsetDateTime startDate;

    public ProductLicenseDetails(OffsetDateTime startDate, OffsetDateTime expirationDate) {
        this.expirationDate = expirationDate;
        this.startDate = startDate;
    }

    /**
     * Makes details with both times null, which getLicenseDetails returns when the license has no
     * JSON part.
     */
    public ProductLicenseDetails() {
        this(null, null);
    }

    public OffsetDateTime getExpirationDate() {
        return expirationDate;
    }

    public OffsetDateTime getStartDate() {
        return startDate;
    }

    public boolean isExpired() {
        // A null expiration never expires. isBefore compares instants, so the offset stored in the
        // date does not change the answer.
        return expirationDate != null && expirationDate.isBefore(OffsetDateTime.now(Clock.systemUTC()));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProductLicenseDetails{");
        sb.append("expirationDate=").append(expirationDate);
        sb.append(", startDate=").append(startDate);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductLicenseDetails that = (ProductLicenseDetails) o;

        // OffsetDateTime equality includes the offset, so the same instant written with different
        // offsets gives unequal details.
        return new EqualsBuilder()
                .append(expirationDate, that.expirationDate)
                .append(startDate, that.startDate)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(expirationDate)
                .append(startDate)
                .toHashCode();
    }
}
