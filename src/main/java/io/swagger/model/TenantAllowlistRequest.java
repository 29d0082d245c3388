/*
 * Carries the fields needed to create an IP allowlist: a name, a description, an IP type and a
 * list of addresses, each under the JSON key of the same name. It has the shape of
 * TenantAllowlistItem without the id and the enabled flag, so nothing here assigns an id or sets
 * enforcement. Fluent setters return this for chaining, and equals, hashCode and toString all
 * cover the four fields in one order.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * A new IP allowlist
 */
@Validated
@NotUndefined
public class TenantAllowlistRequest   {
  @JsonProperty("allowlistName")
  private String allowlistName = null;

  @JsonProperty("description")
  private String description = null;

  /**
   * Free text that nothing here checks against the addresses, so the value is held exactly as
   * given.
   */
  @JsonProperty("ipType")
  private String ipType = null;

  /**
   * Null until set, which is distinct from an empty list both for equals and for toString, where
   * the two print as null and [].
   */
  @JsonProperty("ipAddresses")
  @Valid
  private List<String> ipAddresses = null;

  public TenantAllowlistRequest allowlistName(String allowlistName) {
    this.allowlistName = allowlistName;
    return this;
  }

  /**
   * Allowlist name
   * @return allowlistName
  */
  @ApiModelProperty(value = "Allowlist name")
  public String getAllowlistName() {
    return allowlistName;
  }

  public void setAllowlistName(String allowlistName) {
    this.allowlistName = allowlistName;
  }

  public TenantAllowlistRequest description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Description
   * @return description
  */
  @ApiModelProperty(value = "Description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public TenantAllowlistRequest ipType(String ipType) {
    this.ipType = ipType;
    return this;
  }

  /**
   * IP version of the addresses, e.g. IPv4
   * @return ipType
  */
  @ApiModelProperty(value = "IP version of the addresses, e.g. IPv4")
  public String getIpType() {
    return ipType;
  }

  public void setIpType(String ipType) {
    this.ipType = ipType;
  }

  /**
   * Keeps the caller's list, so later additions to it change the request's hash and equality.
   */
  public TenantAllowlistRequest ipAddresses(List<String> ipAddresses) {
    this.ipAddresses = ipAddresses;
    return this;
  }

  /**
   * Addresses and CIDR ranges
   * @return ipAddresses
  */
  @ApiModelProperty(value = "Addresses and CIDR ranges")
  @Valid
  public List<String> getIpAddresses() {
    return ipAddresses;
  }

  public void setIpAddresses(List<String> ipAddresses) {
    this.ipAddresses = ipAddresses;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The runtime classes must match exactly, so a request is never equal to a TenantAllowlistItem
    // or to a subclass, even with matching fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantAllowlistRequest tenantAllowlistRequest = (TenantAllowlistRequest) o;
    return Objects.equals(this.allowlistName, tenantAllowlistRequest.allowlistName) &&
        Objects.equals(this.description, tenantAllowlistRequest.description) &&
        Objects.equals(this.ipType, tenantAllowlistRequest.ipType) &&
        Objects.equals(this.ipAddresses, tenantAllowlistRequest.ipAddresses);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, in declaration order.
    return Objects.hash(allowlistName, description, ipType, ipAddresses);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantAllowlistRequest {\n");
    sb.append("    allowlistName: ").append(toIndentedString(allowlistName)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    ipType: ").append(toIndentedString(ipType)).append("\n");
    // The list prints on one line after its label, such as "[a, b]".
    sb.append("    ipAddresses: ").append(toIndentedString(ipAddresses)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // For example, "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
