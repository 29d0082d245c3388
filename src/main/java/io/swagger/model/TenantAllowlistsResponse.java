/*
 * Holds a tenant name and its list of allowlist items as a JSON response body, mapped by Jackson
 * through the tenantName and allowlists keys. The fluent methods set a field and return the object
 * for chaining. Equality, hashing and toString cover both fields.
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
 * The IP allowlists of the tenant
 */
@Validated
@NotUndefined
public class TenantAllowlistsResponse   {
  @JsonProperty("tenantName")
  private String tenantName = null;

  @JsonProperty("allowlists")
  @Valid
  private List<TenantAllowlistItem> allowlists = null;

  public TenantAllowlistsResponse tenantName(String tenantName) {
    this.tenantName = tenantName;
    return this;
  }

  /**
   * Tenant name
   * @return tenantName
  */
  @ApiModelProperty(value = "Tenant name")
  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  /**
   * Keeps a reference to the given list, not a copy.
   */
  public TenantAllowlistsResponse allowlists(List<TenantAllowlistItem> allowlists) {
    this.allowlists = allowlists;
    return this;
  }

  /**
   * Allowlists
   * @return allowlists
  */
  @ApiModelProperty(value = "Allowlists")
  @Valid
  public List<TenantAllowlistItem> getAllowlists() {
    return allowlists;
  }

  public void setAllowlists(List<TenantAllowlistItem> allowlists) {
    this.allowlists = allowlists;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantAllowlistsResponse tenantAllowlistsResponse = (TenantAllowlistsResponse) o;
    // Equal only when the tenant names and the whole item lists match, with the lists compared by
    // their own equals.
    return Objects.equals(this.tenantName, tenantAllowlistsResponse.tenantName) &&
        Objects.equals(this.allowlists, tenantAllowlistsResponse.allowlists);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenantName, allowlists);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantAllowlistsResponse {\n");
    sb.append("    tenantName: ").append(toIndentedString(tenantName)).append("\n");
    // The list's toString may span several lines, and toIndentedString shifts the later lines
    // under this field.
    sb.append("    allowlists: ").append(toIndentedString(allowlists)).append("\n");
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
    // A null field prints as the word null instead of throwing.
    return o.toString().replace("\n", "\n    ");
  }
}
