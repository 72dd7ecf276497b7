# Finds the sample loop, evaluated after center.tcl: takes a new picture with the camera, has the camera server find
# the loop in it, draws the loop's outline in the Crystal View and returns the loop's center {x y}.
proc FindLoopCenter { camera } {
    Camera Action = SnapShot Camera = $camera
    GripArgs loop [Camera Action = FindLoop Camera = $camera]
    Draw Action = DrawLoop Camera = $camera Loop = $loop(Loop)
    return $loop(Center)
}
