/*
 * Lists the five operation kinds a map demo request can name.
 */
package jallavex.demo.map;

public enum MapRequestType {
	
	PUT, GET, SIZE, REMOVE, KEYSET;

}
