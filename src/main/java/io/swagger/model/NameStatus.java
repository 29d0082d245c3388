/*
 * Pairs a name with a status, both kept as strings and mapped to JSON keys of the same names, with
 * fluent and plain setters and getters. equals and hashCode use both fields, and toString prints
 * each field on its own indented line.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * A name with its status
 */
@Validated
@NotUndefined
public class NameStatus   {
  @JsonProperty("name")
  private String name = null;

  /**
   * The status is a string, not a number, so "1" and "01" are different values for equals and
   * hashCode, and no check limits it to the listed codes.
   */
  @JsonProperty("status")
  private String status = null;

  public NameStatus name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Name
   * @return name
  */
  @ApiModelProperty(value = "Name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Stores whatever text is passed, including null or codes outside the documented set.
   */
  public NameStatus status(String status) {
    this.status = status;
    return this;
  }

  /**
   * Status: 0 disabled, 1 enabled, 2 trial ended, 3 in trial
   * @return status
  */
  @ApiModelProperty(value = "Status: 0 disabled, 1 enabled, 2 trial ended, 3 in trial")
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NameStatus nameStatus = (NameStatus) o;
    return Objects.equals(this.name, nameStatus.name) &&
        Objects.equals(this.status, nameStatus.status);
  }

  @Override
  public int hashCode() {
    // Hashes name, then status, which are the same fields that equals compares.
    return Objects.hash(name, status);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class NameStatus {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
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
    // For example, "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }
}
