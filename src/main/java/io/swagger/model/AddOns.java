/*
 * Carries a list of NameStatus entries that Jackson maps to and from the JSON property "addons".
 * Equality, hash code and toString all derive from that one list.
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
 * Add-ons of the EM and the status of each
 */
@Validated
@NotUndefined
public class AddOns   {
  /**
   * Starts as null rather than an empty list, so a missing "addons" reads back as null.
   */
  @JsonProperty("addons")
  @Valid
  private List<NameStatus> addons = null;

  /**
   * Returns this so calls can be chained.
   */
  public AddOns addons(List<NameStatus> addons) {
    this.addons = addons;
    return this;
  }

  /**
   * Add-ons with their status
   * @return addons
  */
  @ApiModelProperty(value = "Add-ons with their status")
  @Valid
  public List<NameStatus> getAddons() {
    return addons;
  }

  public void setAddons(List<NameStatus> addons) {
    this.addons = addons;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass, not instanceof, so an instance of a subclass is never equal to an AddOns.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AddOns addOns = (AddOns) o;
    // Null-safe: two objects whose lists are both null are equal.
    return Objects.equals(this.addons, addOns.addons);
  }

  @Override
  public int hashCode() {
    return Objects.hash(addons);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AddOns {\n");
    sb.append("    addons: ").append(toIndentedString(addons)).append("\n");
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
    // Indents every line after the first, so "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
