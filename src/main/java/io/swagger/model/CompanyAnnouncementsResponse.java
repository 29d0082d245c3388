/*
 * Holds the list of company announcements sent as a response body, mapped for both JSON and XML
 * under the element name CompanyAnnouncementsResponse. The list starts empty and is either
 * replaced whole through the fluent or bean setter or grown one item at a time. equals, hashCode
 * and toString all read that single field, and @Valid carries bean validation into each element.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import jakarta.validation.Valid;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

@Validated
@NotUndefined
@JacksonXmlRootElement(localName = "CompanyAnnouncementsResponse")
@XmlRootElement(name = "CompanyAnnouncementsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class CompanyAnnouncementsResponse   {
  /**
   * Starts as an empty list rather than null, so addCompanyAnnouncementsItem only rebuilds it
   * after a caller has set it to null.
   */
  @JsonProperty("companyAnnouncements")
  @JacksonXmlProperty(localName = "companyAnnouncements")
  @Valid
  private List<CompanyAnnouncement> companyAnnouncements = new ArrayList<CompanyAnnouncement>();

  /**
   * Stores the given list itself, not a copy, and returns this so calls can be chained.
   */
  public CompanyAnnouncementsResponse companyAnnouncements(List<CompanyAnnouncement> companyAnnouncements) {
    this.companyAnnouncements = companyAnnouncements;
    return this;
  }

  public CompanyAnnouncementsResponse addCompanyAnnouncementsItem(CompanyAnnouncement companyAnnouncementsItem) {
    // Guards against a null left by a setter; without it the add below would throw
    // NullPointerException.
    if (this.companyAnnouncements == null) {
      this.companyAnnouncements = new ArrayList<CompanyAnnouncement>();
    }
    this.companyAnnouncements.add(companyAnnouncementsItem);
    return this;
  }

  /**
   * Company Announcements list
   * @return companyAnnouncements
  */
  @ApiModelProperty("Company Announcements list")
  @Valid 
  @JsonProperty("companyAnnouncements")
  public List<CompanyAnnouncement> getCompanyAnnouncements() {
    // Returns the live list, so changes made through it alter this response.
    return companyAnnouncements;
  }

  @JsonProperty("companyAnnouncements")
  public void setCompanyAnnouncements(List<CompanyAnnouncement> companyAnnouncements) {
    this.companyAnnouncements = companyAnnouncements;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass instance never equals an instance of this class,
    // even with the same list.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CompanyAnnouncementsResponse companyAnnouncementsResponse = (CompanyAnnouncementsResponse) o;
    // Two null lists count as equal; two lists are equal when they hold equal elements in the same
    // order.
    return Objects.equals(this.companyAnnouncements, companyAnnouncementsResponse.companyAnnouncements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(companyAnnouncements);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CompanyAnnouncementsResponse {\n");
    
    sb.append("    companyAnnouncements: ").append(toIndentedString(companyAnnouncements)).append("\n");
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
    // Example: a nested value printing as "a\nb" becomes "a\n    b", so its later lines sit under
    // the field label.
    return o.toString().replace("\n", "\n    ");
  }
}
