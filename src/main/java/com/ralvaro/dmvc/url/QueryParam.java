/*
 * Holds one name/value pair of a query string; the fields are set once in the constructor and only
 * read afterward.
 */
package com.ralvaro.dmvc.url;

public class QueryParam {
 
 private String name;
 private String value;
 
 public QueryParam(String name, String value) {
  this.name = name;
  this.value = value;
 }
 
 public String getName() {
  return name;
 }
 
 public String getValue() {
  return value;
 }

 /**
  * Two parameters are equal when both their names and their values match by String.equals.
  */
 @Override
 public boolean equals(Object o) {
  QueryParam p = (QueryParam) o;
  boolean sameName = p.getName().equals(this.name);
  return p.getValue().equals(this.value) && sameName;
 }
 
}
