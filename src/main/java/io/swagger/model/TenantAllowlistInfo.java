/*
 * Wraps a list of allowlist id strings under the JSON key "allowlistIds", with fluent and plain
 * setters and a getter. The list is held by reference, and equals, hashCode and toString all defer
 * to it, so the order and any duplicates among the ids matter for equality.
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
 * Allowlists to enable or disable
 */
@Validated
@NotUndefined
public class TenantAllowlistInfo   {
  @JsonProperty("allowlistIds")
  @Valid
  private List<String> allowlistIds = null;

  public TenantAllowlistInfo allowlistIds(List<String> allowlistIds) {
    this.allowlistIds = allowlistIds;
    return this;
  }

  /**
   * Allowlist ids
   * @return allowlistIds
  */
  @ApiModelProperty(value = "Allowlist ids")
  @Valid
  public List<String> getAllowlistIds() {
    return allowlistIds;
  }

  public void setAllowlistIds(List<String> allowlistIds) {
    this.allowlistIds = allowlistIds;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantAllowlistInfo tenantAllowlistInfo = (TenantAllowlistInfo) o;
    // ["a","b"] and ["b","a"] are unequal, and so are ["a"] and ["a","a"], because List equality
    // is ordered and counts each element.
    return Objects.equals(this.allowlistIds, tenantAllowlistInfo.allowlistIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(allowlistIds);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantAllowlistInfo {\n");
    sb.append("    allowlistIds: ").append(toIndentedString(allowlistIds)).append("\n");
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
    // A list prints on one line, such as "[a, b]", so this replace changes nothing unless an id
    // itself holds a line break.
    return o.toString().replace("\n", "\n    ");
  }
}
