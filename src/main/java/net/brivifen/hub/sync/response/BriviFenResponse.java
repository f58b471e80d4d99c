/*
 * Empty class in the sync response package; it declares no members.
 */
package net.brivifen.hub.sync.response;

public class BriviFenResponse {

}
