/*
 * Declares a public class with no fields or methods, so its instances carry no state.
 */
package im.moster.datatype;

public class PersonPostGridviewData {

}
