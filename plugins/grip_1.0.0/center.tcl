# Centering procs of the sample robot, evaluated after grip.tcl. Center finds the loop in the picture of a camera
# (FindLoopCenter, center_finder.tcl) and moves it to the beam center with Translocate, at two phi angles 90 degrees
# apart; CenterOnPoint does the same for a point picked in the Crystal View.

# Center [Camera = A]
proc Center { args } {
    set a(Camera) A
    GripArgs a $args
    set phi [Gonio Get = Phi]
    Translocate Orig = [FindLoopCenter $a(Camera)] Camera = $a(Camera)
    Gonio Action = Move Axis = Phi Position = [expr $phi + 90]
    Translocate Orig = [FindLoopCenter $a(Camera)] Camera = $a(Camera)
    Gonio Action = Move Axis = Phi Position = $phi
    RefreshImages
}

# CenterOnPoint Phi = 0.0 X = 310 Y = 220 Camera = A: moves the stage so that the point X, Y of the picture comes to
# the beam center.
proc CenterOnPoint { args } {
    GripArgs a $args
    Translocate Orig = [list $a(X) $a(Y)] Camera = $a(Camera)
    RefreshImages
}
