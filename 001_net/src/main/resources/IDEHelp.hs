<?xml version='1.0' encoding='ISO-8859-1' ?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The IDE's help set, found by ContextSensitiveHelp (HelpSet.findHelpSet "IDEHelp"). -->
<helpset version="2.0">
  <title>IDE Help</title>
  <maps>
    <homeID>top</homeID>
    <mapref location="IDEHelpMap.jhm"/>
  </maps>
</helpset>
