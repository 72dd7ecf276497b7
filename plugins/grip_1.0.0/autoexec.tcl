# Additions of this site, evaluated last of the four scripts in this directory: procs defined here replace those of
# grip.tcl, center.tcl and center_finder.tcl.
