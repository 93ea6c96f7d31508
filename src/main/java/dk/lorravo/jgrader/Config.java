package dk.lorravo.jgrader;

import java.util.List;

//////////////////////////////////////////////////////////////////////

/**
 * Models configuration options read from a YAML file, that describe a jgrader
 * assessment.
 */
class Config {
  /**
   * These fields come from the "general" section of config.yml, mapped through the snake-case
   * setters below.
   */
  String displayName; // The displayed name of the assessment
  String handinFilename; // The name of the file/archive to handin
  List<String> handinContents = null; // Files for ZIPping

  void setdisplay_name(String name) {
    this.displayName = name;
  }

  void sethandin_filename(String name) {
    this.handinFilename = name;
  }

  void sethandin_contents(List<String> files) {
    this.handinContents = files;
  }

}

//////////////////////////////////////////////////////////////////////
