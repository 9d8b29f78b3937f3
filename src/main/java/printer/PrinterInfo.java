/*
 * Serializable holder of a printer's name and Bluetooth address; connectTo reads only the address
 * and rejects null or empty ones.
 */
package printer;

import java.io.Serializable;

public class PrinterInfo implements Serializable {
  public String name;
  public String address;

  public PrinterInfo(String name, String address) {
    this.name = name;
    this.address = address;
  }

  public String getAddress() {
    return this.address;
  }

  public String getName() {
    return this.name;
  }
}
