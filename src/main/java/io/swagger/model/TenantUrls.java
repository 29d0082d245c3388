/*
 * Wraps a tenant's list of URLs as the JSON body with a single urls key. It has a fluent setter
 * for chained building, and equals, hashCode and toString over that one field.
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
 * URLs of the tenant that a firewall has to let through
 */
@Validated
@NotUndefined
public class TenantUrls   {
  @JsonProperty("urls")
  @Valid
  private List<String> urls = null;

  public TenantUrls urls(List<String> urls) {
    this.urls = urls;
    return this;
  }

  /**
   * URLs
   * @return urls
  */
  @ApiModelProperty(value = "URLs")
  @Valid
  public List<String> getUrls() {
    return urls;
  }

  public void setUrls(List<String> urls) {
    this.urls = urls;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantUrls tenantUrls = (TenantUrls) o;
    // Equal when both lists are equal or both are null.
    return Objects.equals(this.urls, tenantUrls.urls);
  }

  @Override
  public int hashCode() {
    return Objects.hash(urls);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantUrls {\n");
    sb.append("    urls: ").append(toIndentedString(urls)).append("\n");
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
    // Shifts each nested line four spaces deeper than the class line.
    return o.toString().replace("\n", "\n    ");
  }
}
