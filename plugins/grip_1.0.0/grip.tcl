# Procs of the sample robot, stage and goniometer (JGrip), evaluated first of the four scripts in this directory.
# They run on the default Tcl thread with the commands Robot, Stage and Gonio (grip module), Camera (camera client),
# Translocate and Draw. Arguments are "Key = Value" pairs, as in "Mount Position = 3_7".

# Reads "Key = Value ..." arguments into the array named arrayName of the caller.
proc GripArgs { arrayName arguments } {
    upvar $arrayName a
    if { [llength $arguments] % 3 != 0 } {
        error "arguments must be Key = Value pairs: $arguments"
    }
    foreach { key eq value } $arguments {
        if { $eq != "=" } {
            error "\"=\" expected after $key"
        }
        set a($key) $value
    }
}

# The letters of the cameras: "A" or "A B".
proc GripCameras {} {
    return [lrange { A B } 0 [expr [Camera Get = CameraCount] - 1]]
}

# Initialize Devices = { Robot Stage Gonio Camera }
proc Initialize { args } {
    set a(Devices) { Robot Stage Gonio Camera }
    GripArgs a $args
    foreach device $a(Devices) {
        switch -exact -- $device {
            Robot { Robot Action = Init }
            Stage { Stage Action = Init }
            Gonio { Gonio Action = Init }
            Camera {
                Camera Action = Init
                foreach camera [GripCameras] {
                    Draw Action = DrawCenter Camera = $camera Center = [Camera Get = BeamCenter Camera = $camera]
                }
                RefreshImages
            }
            default { error "unknown device \"$device\": must be Robot, Stage, Gonio or Camera" }
        }
    }
}

# Takes a new picture with every camera; the Crystal Views show it.
proc RefreshImages { args } {
    foreach camera [GripCameras] {
        Camera Action = SnapShot Camera = $camera
    }
}

# Turns the goniometer to its mount position. The stage goes there with "Stage Action = MountPosition".
proc MoveToMountPosition { args } {
    Gonio Action = MoveToMountPosition
}

# Mount Position = 3_7 [DryOnFailure = true|false]: checks first, so that nothing moves when the robot refuses, for
# example when that position is mounted already. A sample that is mounted is exchanged.
proc Mount { args } {
    set a(DryOnFailure) true
    GripArgs a $args
    Robot Action = VerifyOkToMount Position = $a(Position)
    MoveToMountPosition
    Stage Action = MountPosition
    if { [catch { Robot Action = Mount Position = $a(Position) } message] } {
        if { $a(DryOnFailure) } {
            Robot Action = Dry
        }
        error $message
    }
    foreach camera [GripCameras] {
        Draw Action = EraseLoop Camera = $camera
    }
    RefreshImages
}

# Dismount: puts the mounted sample back into the dewar.
proc Dismount { args } {
    Robot Action = VerifyOkToDismount
    MoveToMountPosition
    Stage Action = MountPosition
    Robot Action = Dismount
    foreach camera [GripCameras] {
        Draw Action = EraseLoop Camera = $camera
    }
}

# Anneal: anneals the mounted sample.
proc Anneal { args } {
    Robot Action = Anneal
}

# SetPinLength Z = 12.5 Index = 1, or SetPinLength Offset = 2.5: keeps the goniometer Z of the pin length in the
# global Z (the variable the instrument's pin length setup publishes), the pin index in PinIndex and the offset in
# PinOffset.
proc SetPinLength { args } {
    global Z PinIndex PinOffset
    GripArgs a $args
    if { [info exists a(Z)] } {
        set Z $a(Z)
    }
    if { [info exists a(Index)] } {
        set PinIndex $a(Index)
    }
    if { [info exists a(Offset)] } {
        set PinOffset $a(Offset)
    }
}

# TakeBeforeImages Path = dir and TakeAfterImages Path = dir: save a new picture of every camera into the directory
# as cameraA_before.jpg, cameraA_after.jpg and so on.
proc TakeBeforeImages { args } {
    GripArgs a $args
    RefreshImages
    Camera Action = SaveLastImage Path = $a(Path) Label = before
}

proc TakeAfterImages { args } {
    GripArgs a $args
    RefreshImages
    Camera Action = SaveLastImage Path = $a(Path) Label = after
}
