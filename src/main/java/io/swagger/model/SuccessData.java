/*
 * Carries one message string under the JSON key "message", with a fluent setter that returns this
 * and a plain getter and setter. equals, hashCode and toString are built from that field alone.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Message of a successful action
 */
@Validated
@NotUndefined
public class SuccessData   {
  @JsonProperty("message")
  private String message = null;

  /**
   * For example, new SuccessData().message("Saved") builds a response in one expression.
   */
  public SuccessData message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Message
   * @return message
  */
  @ApiModelProperty(value = "Message")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SuccessData successData = (SuccessData) o;
    // Objects.equals treats two null messages as equal, so two unset SuccessData objects compare
    // equal.
    return Objects.equals(this.message, successData.message);
  }

  @Override
  public int hashCode() {
    // With message null this gives 31.
    return Objects.hash(message);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SuccessData {\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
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
    // A message with line breaks keeps its later lines indented four spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
