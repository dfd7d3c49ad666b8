# Stand-in for the R package JavaGD (not served by any registry here): written from the
# program's callers (RflowGD in rcommons.R, RClient's .C("javaGDresize", devNr)).

# Opens a device of width x height pixels that draws through the Java class named by
# Sys.getenv("JAVAGD_CLASS_NAME") in the JVM that hosts R.
JavaGD <- function(name = "JavaGD", width = 400, height = 300, ps = 12)
	invisible(.Call("newJavaGD", as.character(name), as.numeric(width), as.numeric(height),
		as.numeric(ps), PACKAGE = "JavaGD"))
