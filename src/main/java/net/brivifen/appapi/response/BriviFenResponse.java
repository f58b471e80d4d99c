/*
 * Empty class with no fields or methods, so it holds no data.
 */
package net.brivifen.appapi.response;

public class BriviFenResponse {

}
