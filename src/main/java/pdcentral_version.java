/*
 * Supplies fixed descriptive and version values for pdcentral.jar to its superclass, and gives a
 * command-line entry point that prints them.
 */
import java.io.IOException;

class pdcentral_version extends PDVersion
  {


/******************************************************************************
 *
 * Purpose:     API
 *
 * Accepts:     none
 *
 * Returns:     none
 *
 * Exceptions:  none
 *
 *****************************************************************************/
  public pdcentral_version()
    {
    // The description and version are literals, so changing the reported release means editing
    // this call.
    super("pdcentral.jar contains classes for the Problem " +
          "Diagnosis central server.", "7.0.0", "None", 0);
    }


/******************************************************************************
 *
 * Purpose:     API
 *
 * Accepts:     String[]
 *
 * Returns:     none
 *
 * Exceptions:  IOException
 *
 *****************************************************************************/
  public static void main(String[] args)
    throws IOException
    {
    pdcentral_version obj = new pdcentral_version();
    // Writes the superclass's formatted string to standard output as one line.
    System.out.println(obj.EverythingFormatted());
    }

  }
