/*
 * Holds one name and value pair as two strings mapped to JSON keys of the same names, with fluent
 * setters for chaining and plain getters and setters. equals and hashCode both use the whole pair,
 * so two objects with the same name but different values are unequal.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * A name and its value
 */
@Validated
@NotUndefined
public class FifoQueueNameValueMap   {
  @JsonProperty("name")
  private String name = null;

  /**
   * Null until set, so a pair may hold a name with a null value, and equals treats two null values
   * as equal.
   */
  @JsonProperty("value")
  private String value = null;

  public FifoQueueNameValueMap name(String name) {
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

  public FifoQueueNameValueMap value(String value) {
    this.value = value;
    return this;
  }

  /**
   * Value
   * @return value
  */
  @ApiModelProperty(value = "Value")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FifoQueueNameValueMap fifoQueueNameValueMap = (FifoQueueNameValueMap) o;
    return Objects.equals(this.name, fifoQueueNameValueMap.name) &&
        Objects.equals(this.value, fifoQueueNameValueMap.value);
  }

  @Override
  public int hashCode() {
    // Hashes name before value, so ("a","b") and ("b","a") can hash differently, and they are
    // never equal.
    return Objects.hash(name, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FifoQueueNameValueMap {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
