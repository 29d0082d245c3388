/*
 * Models an announcement as four strings mapped to JSON keys of the same names, with fluent and
 * plain setters and getters for each. The start and end dates are kept as raw text, so no parsing
 * or ordering check happens here and equals compares them character by character. equals, hashCode
 * and toString all use the four fields in declaration order.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * An announcement shown to the users of the web client
 */
@Validated
@NotUndefined
public class CompanyAnnouncement   {
  @JsonProperty("title")
  private String title = null;

  @JsonProperty("message")
  private String message = null;

  /**
   * Held as text, so two dates naming the same moment in different formats count as different
   * values.
   */
  @JsonProperty("startDate")
  private String startDate = null;

  @JsonProperty("endDate")
  private String endDate = null;

  public CompanyAnnouncement title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Title
   * @return title
  */
  @ApiModelProperty(value = "Title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public CompanyAnnouncement message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Text of the announcement
   * @return message
  */
  @ApiModelProperty(value = "Text of the announcement")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Returns this so calls can chain, and sets the field directly with no check against endDate.
   */
  public CompanyAnnouncement startDate(String startDate) {
    this.startDate = startDate;
    return this;
  }

  /**
   * When it starts to show
   * @return startDate
  */
  @ApiModelProperty(value = "When it starts to show")
  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public CompanyAnnouncement endDate(String endDate) {
    this.endDate = endDate;
    return this;
  }

  /**
   * When it stops to show
   * @return endDate
  */
  @ApiModelProperty(value = "When it stops to show")
  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // A null argument, or one of another runtime class including a subclass, is never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CompanyAnnouncement companyAnnouncement = (CompanyAnnouncement) o;
    return Objects.equals(this.title, companyAnnouncement.title) &&
        Objects.equals(this.message, companyAnnouncement.message) &&
        Objects.equals(this.startDate, companyAnnouncement.startDate) &&
        Objects.equals(this.endDate, companyAnnouncement.endDate);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal announcements hash alike, and each null field
    // counts as 0 in the hash.
    return Objects.hash(title, message, startDate, endDate);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CompanyAnnouncement {\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    // The message goes through toIndentedString, so its own line breaks keep the block aligned.
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("    startDate: ").append(toIndentedString(startDate)).append("\n");
    sb.append("    endDate: ").append(toIndentedString(endDate)).append("\n");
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
    // A message with a line break, such as "Hi\nAll", prints as "Hi\n    All" so its second line
    // stays under the field.
    return o.toString().replace("\n", "\n    ");
  }
}
