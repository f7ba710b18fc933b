/******************************************************************************
 *
 * Purpose:     version information of a Problem Diagnosis jar; each jar
 *              has a <jar>_version class that fills it in
 *
 *****************************************************************************/
class PDVersion
  {
  private String description = null;
  private String version     = null;
  private String patches     = null;
  private int    buildNumber = 0;


/******************************************************************************
 *
 * Purpose:     API
 *
 * Accepts:     String description, String version, String patches,
 *              int build number
 *
 * Returns:     none
 *
 * Exceptions:  none
 *
 *****************************************************************************/
  public PDVersion(String description, String version, String patches,
                   int buildNumber)
    {
    this.description = description;
    this.version     = version;
    this.patches     = patches;
    this.buildNumber = buildNumber;
    }


/******************************************************************************
 *
 * Purpose:     API
 *
 * Accepts:     none
 *
 * Returns:     String, the four values, one labelled line each
 *
 * Exceptions:  none
 *
 *****************************************************************************/
  public String EverythingFormatted()
    {
    return "Description: " + description + "\n" +
           "Version:     " + version + "\n" +
           "Patches:     " + patches + "\n" +
           "Build:       " + buildNumber;
    }

  }
