/*
 * Describes one IP allowlist as JSON: an id, a name, a description, an enabled flag, an IP type
 * string and a list of address strings, each under a key of the same name. Each field has a fluent
 * setter that returns this for chaining, plus a plain getter and setter. equals and hashCode cover
 * all six fields in one order, and toString prints each field on its own indented line. No field
 * is checked here, so the addresses are not parsed and the IP type is not matched against them.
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
 * An IP allowlist of the tenant
 */
@Validated
@NotUndefined
public class TenantAllowlistItem   {
  @JsonProperty("allowlistId")
  private String allowlistId = null;

  @JsonProperty("allowlistName")
  private String allowlistName = null;

  @JsonProperty("description")
  private String description = null;

  /**
   * A Boolean object rather than a boolean, so it has three states: true, false, and null when the
   * key is absent or unset.
   */
  @JsonProperty("enabled")
  private Boolean enabled = null;

  @JsonProperty("ipType")
  private String ipType = null;

  /**
   * Address and range strings are kept as given, in the caller's list, so their order and any
   * duplicates count in equals.
   */
  @JsonProperty("ipAddresses")
  @Valid
  private List<String> ipAddresses = null;

  public TenantAllowlistItem allowlistId(String allowlistId) {
    this.allowlistId = allowlistId;
    return this;
  }

  /**
   * Allowlist id
   * @return allowlistId
  */
  @ApiModelProperty(value = "Allowlist id")
  public String getAllowlistId() {
    return allowlistId;
  }

  public void setAllowlistId(String allowlistId) {
    this.allowlistId = allowlistId;
  }

  public TenantAllowlistItem allowlistName(String allowlistName) {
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

  public TenantAllowlistItem description(String description) {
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

  /**
   * Accepts null as well as true and false, and null returns the flag to unset.
   */
  public TenantAllowlistItem enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Whether the allowlist is enforced
   * @return enabled
  */
  @ApiModelProperty(value = "Whether the allowlist is enforced")
  public Boolean isEnabled() {
    // Returns the wrapper type and may return null, and unboxing a null result into a primitive
    // boolean throws NullPointerException.
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public TenantAllowlistItem ipType(String ipType) {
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
   * Stores the list reference, so adding to that list afterwards changes this item's equality and
   * hash.
   */
  public TenantAllowlistItem ipAddresses(List<String> ipAddresses) {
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantAllowlistItem tenantAllowlistItem = (TenantAllowlistItem) o;
    // Two items with the same id but a different name, flag or address list are unequal, because
    // every field is compared.
    return Objects.equals(this.allowlistId, tenantAllowlistItem.allowlistId) &&
        Objects.equals(this.allowlistName, tenantAllowlistItem.allowlistName) &&
        Objects.equals(this.description, tenantAllowlistItem.description) &&
        Objects.equals(this.enabled, tenantAllowlistItem.enabled) &&
        Objects.equals(this.ipType, tenantAllowlistItem.ipType) &&
        Objects.equals(this.ipAddresses, tenantAllowlistItem.ipAddresses);
  }

  @Override
  public int hashCode() {
    // Hashes the fields in the order equals compares them, so equal items share a hash. At the
    // flag's position, true adds 1231, false adds 1237 and null adds 0.
    return Objects.hash(allowlistId, allowlistName, description, enabled, ipType, ipAddresses);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantAllowlistItem {\n");
    sb.append("    allowlistId: ").append(toIndentedString(allowlistId)).append("\n");
    sb.append("    allowlistName: ").append(toIndentedString(allowlistName)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    // A null flag prints as null, which tells an unset flag apart from false.
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    ipType: ").append(toIndentedString(ipType)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
