/*
 * Carries a partial change to one IP allowlist as a JSON body, with Jackson filling the
 * allowlistName, description and ipAddresses keys. A field that is never set stays null. The
 * fluent methods set a field and return the same object, so a request can be built in one chained
 * expression. The plain getters and setters serve Jackson and Spring validation. Equality, hashing
 * and toString all cover the same three fields.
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
 * Changes to an IP allowlist; null fields are left as they are
 */
@Validated
@NotUndefined
public class TenantAllowlistUpdateRequest   {
  /**
   * Starts null, so a request that never sets a new name carries null here.
   */
  @JsonProperty("allowlistName")
  private String allowlistName = null;

  @JsonProperty("description")
  private String description = null;

  @JsonProperty("ipAddresses")
  @Valid
  private List<String> ipAddresses = null;

  /**
   * Stores the value and returns this, so calls chain, as in new
   * TenantAllowlistUpdateRequest().ipAddresses(...).
   */
  public TenantAllowlistUpdateRequest allowlistName(String allowlistName) {
    this.allowlistName = allowlistName;
    return this;
  }

  /**
   * New name
   * @return allowlistName
  */
  @ApiModelProperty(value = "New name")
  public String getAllowlistName() {
    return allowlistName;
  }

  public void setAllowlistName(String allowlistName) {
    this.allowlistName = allowlistName;
  }

  public TenantAllowlistUpdateRequest description(String description) {
    this.description = description;
    return this;
  }

  /**
   * New description
   * @return description
  */
  @ApiModelProperty(value = "New description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public TenantAllowlistUpdateRequest ipAddresses(List<String> ipAddresses) {
    // Keeps a reference to the caller's list, not a copy, so later changes to that list show
    // through this request.
    this.ipAddresses = ipAddresses;
    return this;
  }

  /**
   * New addresses and CIDR ranges
   * @return ipAddresses
  */
  @ApiModelProperty(value = "New addresses and CIDR ranges")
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
    TenantAllowlistUpdateRequest tenantAllowlistUpdateRequest = (TenantAllowlistUpdateRequest) o;
    // Compares field by field with Objects.equals, which treats two nulls as equal, so two
    // requests with no fields set are equal.
    return Objects.equals(this.allowlistName, tenantAllowlistUpdateRequest.allowlistName) &&
        Objects.equals(this.description, tenantAllowlistUpdateRequest.description) &&
        Objects.equals(this.ipAddresses, tenantAllowlistUpdateRequest.ipAddresses);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal requests have equal hashes.
    return Objects.hash(allowlistName, description, ipAddresses);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantAllowlistUpdateRequest {\n");
    sb.append("    allowlistName: ").append(toIndentedString(allowlistName)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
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
    // Indents each line after the first by four spaces, so a multi-line nested value lines up
    // under its field name.
    return o.toString().replace("\n", "\n    ");
  }
}
